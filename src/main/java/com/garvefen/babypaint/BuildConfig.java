package com.garvefen.babypaint;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
