package com.github.syvemex.reactivebilling;

public final class R {
}
