/*
 * Builds a new token on every call from the current clock: the issue time is now and the expiry is
 * now plus VALID_FOR_MILLIS. Nothing is stored between calls, so each request gets its own token
 * and carries no user data.
 */
package com.weltetor.kasssaccomobileloan.utils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.util.Date;

/**
 * Makes the token that every request sends as "token": a compact HS256 JWT with its issue time
 * and a short expiry, signed with the secret the lender's server shares.
 */
public class JwtHelper {

    private static final String SECRET = "kasssacco-mobile-loan";
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes; the product is computed as an int and fits with
     * room to spare before it is widened to long.
     */
    private static final long VALID_FOR_MILLIS = 5 * 60 * 1000;

    public static String createJWTToken() {
        Date now = new Date();
        return JWT.create()
                .withIssuedAt(now)
                .withExpiresAt(new Date(now.getTime() + VALID_FOR_MILLIS))
                .sign(Algorithm.HMAC256(SECRET));
    }
}
