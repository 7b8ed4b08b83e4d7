/*
 * An empty class with no members, state or behaviour.
 */
package args

class GameArgs
