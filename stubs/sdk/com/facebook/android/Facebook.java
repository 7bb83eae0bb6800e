// Stand-in for the Facebook Android SDK's session class (outside code); the app only declares a
// field of this type.
package com.facebook.android;

public class Facebook {
}
