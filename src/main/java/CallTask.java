/**
 * Holds three arguments and passes them to GameUtil.playSoundInternal when run.
 */
public final class CallTask implements Runnable {
	int firstArg;
	int secondArg;
	boolean flagArg;
	
	public final void run() {
		GameUtil.playSoundInternal(firstArg, secondArg, flagArg);
	}
}
