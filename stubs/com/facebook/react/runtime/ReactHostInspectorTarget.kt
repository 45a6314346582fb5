// Stand-in for React Native's ReactHostInspectorTarget (react-android is not served): keeps the frame
// timings the debugger is sent.
package com.facebook.react.runtime

import com.facebook.react.devsupport.inspector.FrameTimingSequence

class ReactHostInspectorTarget {
  val frameTimings = ArrayList<FrameTimingSequence>()

  fun recordFrameTimings(sequence: FrameTimingSequence) {
    frameTimings.add(sequence)
  }
}
