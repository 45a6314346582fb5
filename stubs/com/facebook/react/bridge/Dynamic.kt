// Stand-in for React Native's Dynamic (react-android is not served): a JS value whose type is known
// only at run time. Props descriptors name it as a type.
package com.facebook.react.bridge

interface Dynamic
