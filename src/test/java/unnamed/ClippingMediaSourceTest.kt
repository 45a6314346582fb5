/*
 * Tests ClippingMediaSource built over a media3 SilenceMediaSource through MediaSourceInit.
 * prepared() clips a 10 s silence and stores each timeline the source reports in the timeline
 * field. A valid clip yields a shifted window and clipping periods; a clip whose start lies past
 * the media's end yields no timeline and a stored error.
 */
package unnamed

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.ClippingMediaPeriod
import androidx.media3.exoplayer.source.ClippingMediaSource.IllegalClippingException
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import androidx.media3.exoplayer.source.SilenceMediaSource
import androidx.media3.exoplayer.upstream.DefaultAllocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClippingMediaSourceTest {
  /**
   * This stays null until the source reports a timeline; each test gets a fresh instance.
   */
  private var timeline: Timeline? = null

  /** A 10 s silence clipped to [startMs, endMs], prepared. */
  private fun prepared(startMs: Long, endMs: Long): ClippingMediaSource {
    val clipping = MediaItem.ClippingConfiguration.Builder().setStartPositionMs(startMs).setEndPositionMs(endMs).build()
    val item = MediaItem.Builder().setUri("file:///silence").setClippingConfiguration(clipping).build()
    // SilenceMediaSource takes microseconds, so 10_000_000 is 10 s.
    val source = ClippingMediaSource(MediaSourceInit(SilenceMediaSource(10_000_000), item))
    // The tests read timeline right after this call, so the refresh is expected during
    // prepareSource.
    source.prepareSource({ _, refreshed -> timeline = refreshed }, null, PlayerId.UNSET)
    return source
  }

  @Test
  fun clipsTheTimelineAndThePeriods() {
    val source = prepared(2_000, 5_000)
    val window = timeline!!.getWindow(0, Timeline.Window())
    // Clipping to 2_000..5_000 ms gives a 3 s window that starts 2 s into the period, so the
    // period sits at -2 s relative to the window.
    assertEquals(3_000_000L, window.durationUs)
    assertEquals(2_000_000L, window.positionInFirstPeriodUs)
    assertEquals(-2_000_000L, timeline!!.getPeriod(0, Timeline.Period()).positionInWindowUs)

    val period = source.createPeriod(MediaPeriodId(timeline!!.getUidOfPeriod(0)), DefaultAllocator(true, 1024), 0)
    assertTrue(period is ClippingMediaPeriod)
    source.releasePeriod(period)
    // Releasing the same period a second time throws.
    assertThrows(IllegalArgumentException::class.java) { source.releasePeriod(period) }
  }

  @Test
  fun reportsAClipThatStartsAfterItsEnd() {
    // A start of 12 s lies beyond the 10 s of silence.
    val source = prepared(12_000, C.TIME_END_OF_SOURCE)
    assertNull(timeline)
    val error = assertThrows(IllegalClippingException::class.java) { source.maybeThrowSourceInfoRefreshError() }
    assertEquals(IllegalClippingException.REASON_START_EXCEEDS_END, error.reason)
  }
}
