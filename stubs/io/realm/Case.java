package io.realm;

// Stands in for io.realm.Case: how string conditions of a RealmQuery compare letters.
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
