// Stand-in for the Nimble SDK's Component, the base of each part that Base holds by id. The
// Nimble SDK is the game's own SDK and is not served; see README.
package com.ea.nimble;

public abstract class Component {
    public abstract String getComponentId();

    protected void restore() {
    }

    protected void cleanup() {
    }
}
