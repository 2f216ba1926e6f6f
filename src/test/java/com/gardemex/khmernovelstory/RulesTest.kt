/*
 * Checks the rules playback and the favourites rest on: the Tools time and position helpers, the
 * playlist parser run against the local admin panel, the input-method result holder, and duplicate
 * favourites in DatabaseHandler. Constant's station list and position are static, so each test
 * that depends on them sets them first.
 */
package com.gardemex.khmernovelstory

import com.gardemex.khmernovelstory.models.ItemRadio
import com.gardemex.khmernovelstory.services.parser.ParserM3UToURL
import com.gardemex.khmernovelstory.utils.Constant
import com.gardemex.khmernovelstory.utils.DatabaseHandler
import com.gardemex.khmernovelstory.utils.Tools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that playback and the favourites rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun station(id: String, duration: String) = ItemRadio(id).apply { this.duration = duration }

    @Test
    fun timeConversions() {
        // Both separators read as 1 h 2 min 3 s, which is 3723000 ms; "3:25" is 205 s.
        assertEquals(3723000, Tools.calculateTime("1.02.03"))
        assertEquals(3723000, Tools.calculateTime("1:02:03"))
        assertEquals(205000, Tools.calculateTime("3:25"))
        // Worked in whole seconds: 90 of 181 s is 49.7 %, cut down to 49.
        assertEquals(49, Tools.getProgressPercentage(90500, 181000))
        // Half of 205 s is 102.5 s, kept at whole seconds as 102000 ms.
        assertEquals(102000, Tools.getSeekFromPercentage(50, 205000))
        // "02:30" is read as hours and minutes, so 2.5 h is 9000000 ms; text that does not parse
        // gives 0.
        assertEquals(9000000, Tools(app).convertToMilliSeconds("02:30"))
        assertEquals(0, Tools(app).convertToMilliSeconds("soon"))

        // The timer format follows the current station's duration: a minutes-long one gives
        // "mm:ss", an hours-long one gives "h:mm:ss".
        Constant.item_radio = arrayListOf(station("1", "3:25"), station("2", "1:02:05"))
        Constant.position = 0
        assertEquals("01:05", Tools.milliSecondsToTimer(65000))
        Constant.position = 1
        assertEquals("1:02:03", Tools.milliSecondsToTimer(3723000))
    }

    @Test
    fun positionWrapsAroundTheList() {
        // Moving forward from the last index, 2, wraps to 0, and moving back from 0 wraps to 2.
        Constant.item_radio = arrayListOf(station("1", ""), station("2", ""), station("3", ""))
        Constant.position = 2
        Tools(app).getPosition(true)
        assertEquals(0, Constant.position)
        Tools(app).getPosition(false)
        assertEquals(2, Constant.position)
        Tools(app).getPosition(false)
        assertEquals(1, Constant.position)
    }

    @Test
    fun playlistsResolveToTheirStream() {
        // Reading the lazy property starts the local admin panel before the parser fetches from
        // it.
        AppHost.adminPanel
        val base = Config.ADMIN_PANEL_URL
        // .m3u and .pls playlists resolve to their stream URL. A missing file, an .m3u8, or a type
        // that does not match the file all give null.
        assertEquals("$base/stream/2", ParserM3UToURL.parse("$base/playlist/2.m3u", "m3u"))
        assertEquals("$base/stream/3", ParserM3UToURL.parse("$base/playlist/3.pls", "pls"))
        assertNull(ParserM3UToURL.parse("$base/playlist/6.pls", "pls"))
        assertNull(ParserM3UToURL.parse("$base/playlist/5.m3u8", "m3u8"))
        assertNull(ParserM3UToURL.parse("$base/playlist/2.m3u", "m3u8"))
    }

    @Test
    fun inputMethodResultArrivesWithoutABundle() {
        // send with a null Bundle must still record the result code.
        val result = Tools(app).IMMResult()
        result.send(2, null)
        assertEquals(2, result.getResult())
    }

    @Test
    fun removingAFavouriteRemovesEveryCopy() {
        val database = DatabaseHandler(app)
        // Adding the same station twice keeps two rows, and removing by radio_id deletes both.
        database.AddtoFavorite(ItemRadio("1", "A", "a.png", "http://a", "X"))
        database.AddtoFavorite(ItemRadio("2", "B", "b.png", "http://b", "X"))
        database.AddtoFavorite(ItemRadio("1", "A", "a.png", "http://a", "X"))
        assertEquals(listOf("1", "2", "1"), database.allData.map { it.radio_id })
        database.RemoveFav(ItemRadio("1"))
        assertEquals(listOf("2"), database.allData.map { it.radio_id })
        assertFalse(database.checkFav("1"))
    }
}
