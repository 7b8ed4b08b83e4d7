package data

import android.content.Context
import com.pelvanor.hollywoodgame.R
import java.lang.ref.WeakReference

/**
 * The films of the game: one string-array resource for each release year, newest first.
 */
class MovieStore(context: Context) {
    val context = WeakReference(context)

    val moviesArrayRes = intArrayOf(
        R.array.movies_2019,
        R.array.movies_2018,
        R.array.movies_2017,
        R.array.movies_2016,
        R.array.movies_2015,
        R.array.movies_2014
    )

    /** Entry i: how many films the lists 0..i hold together */
    val cumulativeCounts = moviesArrayRes.map {
        // In an initializer this context is the constructor parameter, not the weak reference.
        context.resources.getStringArray(it).size
    }.runningReduce(Int::plus)

    val levelCount = moviesArrayRes.size

    /** The release year of list 0 */
    val latestYear = 2019

    val defaultMovie = "Joker" to latestYear
}
