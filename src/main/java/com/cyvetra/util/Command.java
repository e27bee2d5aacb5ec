package com.cyvetra.util;

public final class Command {
	private static final Object[] EMPTY_ARGS = new Object[0];
	private final String name;
	private Object[] args;

	public Command(String name) {
		this.name = name;
		args = EMPTY_ARGS;
	}

	public final String getName() {
		return name;
	}

	/** Sets the arguments for the command.
	 * @param args arguments for the command */
	public final void setArgs(Object[] args) {
		this.args = args;
	}

	public final Object[] getArgs() {
		return args;
	}

}
