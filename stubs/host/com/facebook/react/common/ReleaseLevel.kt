// Stand-in for React Native's ReleaseLevel (not served here).
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
