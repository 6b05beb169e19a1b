// Stand-in for Play services' Api: a plain marker naming an API a client uses.
package com.google.android.gms.common.api;

public class Api {
}
