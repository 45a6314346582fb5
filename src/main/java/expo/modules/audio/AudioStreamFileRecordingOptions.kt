/*
 * Record naming where a streamed recording file goes and in which format, defaulting to WAV, and
 * returning a shared introspection descriptor.
 */
package expo.modules.audio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.net.URL
import unnamed.IntrospectionHolder
import unnamed.PropertyDescriptor
import unnamed.RecordingOptionsIntrospection

class AudioStreamFileRecordingOptions : Record, IntrospectionHolder {
  @Field
  var directory: RecordingDirectory? = null
  @Field
  var uri: URL? = null
  @Field
  var format: AudioStreamFileFormat = AudioStreamFileFormat.WAV
  
  override fun getIntrospectionData(): PropertyDescriptor {
    return RecordingOptionsIntrospection.descriptor
  }
}
