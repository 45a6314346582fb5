// Stand-in for React Native's native module type (react-android is not served): a module JS can call.
package com.facebook.react.bridge

interface NativeModule
