/*
 * Record returned when a file recording starts, carrying only its target location and a shared
 * introspection descriptor.
 */
package expo.modules.audio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.net.URL
import unnamed.IntrospectionHolder
import unnamed.PropertyDescriptor
import unnamed.RecordingStartResultIntrospection

class AudioStreamFileRecordingStartResult : Record, IntrospectionHolder {
  @Field
  var uri: URL? = null
  
  override fun getIntrospectionData(): PropertyDescriptor {
    return RecordingStartResultIntrospection.descriptor
  }
}
