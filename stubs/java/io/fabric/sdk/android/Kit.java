// Stand-in for Fabric's Kit: a crash-reporting kit that reports nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
