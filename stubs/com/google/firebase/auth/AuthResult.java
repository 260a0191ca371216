/*
 * Stand-in for Firebase Auth's AuthResult (com.google.firebase:firebase-auth), which no registry
 * reachable here serves. The app uses it only as the result type of its sign-in tasks.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
