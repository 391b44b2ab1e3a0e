/*
 * Dagger factory for LoggerImpl with no dependencies, so a single shared factory object is enough.
 * getInstance returns the one held by the nested holder class, which the JVM initializes on first
 * access. Each get still constructs a new LoggerImpl.
 */
package com.evsatro.cloudikecleaner.utils.concurrent;

import dagger.internal.Factory;

public final class TaskExecutorFactory implements Factory<LoggerImpl> {

    @Override
    public LoggerImpl get() {
        return provide();
    }

    public LoggerImpl provide() {
        return newInstance();
    }

    private static final class InstanceHolder {
        private static final TaskExecutorFactory INSTANCE = new TaskExecutorFactory();
    }

    public static TaskExecutorFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static LoggerImpl newInstance() {
        return new LoggerImpl();
    }
}
