package jp.co.velralio.advop.auth;

/**
 * Automatically generated file. DO NOT MODIFY
 * 
 * This class was automatically generated from the Manifest.
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
