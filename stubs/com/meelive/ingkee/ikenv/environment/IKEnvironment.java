// Stand-in for the Inke environment SDK's IKEnvironment (not served): an environment by name.
package com.meelive.ingkee.ikenv.environment;

public final class IKEnvironment {
    private final String name;

    private IKEnvironment(String name) {
        this.name = name;
    }

    public static IKEnvironment get(String name) {
        return name == null ? null : new IKEnvironment(name);
    }

    public String getName() {
        return name;
    }
}
