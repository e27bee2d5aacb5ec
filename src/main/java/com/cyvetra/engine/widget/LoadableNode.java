package com.cyvetra.engine.widget;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Container widget whose child widgets are read with its state.
 *
 */
public class LoadableNode extends FlowContainer {

    /**
     * reads the state of this node from the data input stream.
     */
    @Override
    public final void readState(DataInputStream in) throws IOException {

        super.readState(in);
    }
}
