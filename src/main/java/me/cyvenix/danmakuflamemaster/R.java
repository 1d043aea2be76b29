package me.cyvenix.danmakuflamemaster;

public final class R {
}
