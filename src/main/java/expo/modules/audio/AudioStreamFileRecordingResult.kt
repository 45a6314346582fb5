/*
 * Record describing a finished file recording: its location, duration, byte size, channel count,
 * sample rate and sample encoding, defaulting to FLOAT32, with introspection served from a shared
 * descriptor.
 */
package expo.modules.audio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.net.URL
import unnamed.IntrospectionHolder
import unnamed.PropertyDescriptor
import unnamed.RecordingResultIntrospection

class AudioStreamFileRecordingResult : Record, IntrospectionHolder {
  @Field
  var uri: URL? = null
  @Field
  var duration: Double = 0.0
  @Field
  var size: Long = 0
  @Field
  var channels: Int = 0
  @Field
  var sampleRate: Int = 0
  @Field
  var encoding: AudioStreamEncoding = AudioStreamEncoding.FLOAT32
  
  override fun getIntrospectionData(): PropertyDescriptor {
    return RecordingResultIntrospection.descriptor
  }
}
