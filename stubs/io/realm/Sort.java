package io.realm;

// Stands in for io.realm.Sort: the order of a sorted query or result.
public enum Sort {
    ASCENDING,
    DESCENDING
}
