package com.google.android.gms.common.api;

/** Stand-in for Play services' Api: an API a GoogleApiClient is built with (the stand-in client needs none). */
public final class Api {
}
