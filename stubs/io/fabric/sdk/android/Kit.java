// Stand-in for the Fabric SDK's Kit type (io.fabric.sdk.android.Kit), the vararg type of Fabric.with.
package io.fabric.sdk.android;

/**
 * Empty here; Fabric's Kit is generic and declares abstract methods.
 */
public abstract class Kit {
}
