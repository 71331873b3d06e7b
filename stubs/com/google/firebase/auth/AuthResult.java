// Stand-in for Firebase Authentication's sign-in result, what a completed sign-in or account creation
// hands its listeners. The app reads nothing from it.
package com.google.firebase.auth;

public class AuthResult {
}
