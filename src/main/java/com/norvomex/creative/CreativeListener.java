/*
 * Callback for when a creative file is ready or has failed.
 */
package com.norvomex.creative;

public interface CreativeListener {

    void onCreativeReady(String creativePath);

    void onCreativeFailed();
}
