// Stand-in for React Native's FrameTimingSequence (react-android is not served): the timing of one
// rendered frame.
package com.facebook.react.devsupport.inspector

class FrameTimingSequence(val id: Int, val beginTimestamp: Long, val endTimestamp: Long)
