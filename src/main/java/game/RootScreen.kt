package game

/**
 * A screen that the back key never removes.
 */
interface RootScreen
