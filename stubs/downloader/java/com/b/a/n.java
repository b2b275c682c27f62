// Stand-in for the download library that the app calls as com.b.a.*, which no registry serves.
// The request method.
package com.b.a;

public enum n {
    GET
}
