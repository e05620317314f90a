/*
 * Declares an empty class with no members and no behavior.
 */
package com.lantania.resizemypic.activities;

public class UserPreferencesActivity {

}
