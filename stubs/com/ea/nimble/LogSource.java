// Stand-in for the Nimble SDK's LogSource: a class that names itself in the log.
package com.ea.nimble;

public interface LogSource {
    String getLogSourceTitle();
}
