package com.selnevan.ello;

public final class R {
}
