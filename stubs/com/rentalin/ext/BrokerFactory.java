// Stand-in for the host framework's broker factory: hands out brokers on the one in-process registry.
package com.rentalin.ext;

import java.net.URL;

public class BrokerFactory {
    public static FrameworkBroker createBroker(URL codeBase) {
        return new FrameworkBroker();
    }
}
