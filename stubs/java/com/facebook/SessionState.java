// Stand-in for the Facebook SDK's session states: the sign-in service can't be reached here.
package com.facebook;

public enum SessionState {
    OPENED
}
