// Stand-in for the Firebase Realtime Database error given to onCancelled. The in-memory tree
// refuses no listener, so none is ever made.
package com.google.firebase.database;

public abstract class DatabaseError {

    public abstract Exception toException();
}
