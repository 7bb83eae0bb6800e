package com.cyvilor;

/**
 * Holder type of CyvilorSystem.fbm; nothing sets it yet.
 */
public class FacebookManager {
}
