/*
 * Runs a configuration console server as a runnable extension: run() starts the server if the
 * auto-start setting reads "true" and it is not already up, then parks until stop() interrupts it
 * and shuts the server down. is_running caches server state so startConsole skips a repeat start.
 */
package net.almevan.frp.config;

import com.rentalin.ext.Snaplet;

import net.almevan.frp.engine.FRPGlobals;

public class Main implements Runnable, Snaplet {
	private Thread _extThread;
	private boolean is_running = false;
	
	public Main() {
		super();
	}
	
	public void run() {
		_extThread = Thread.currentThread();
		try {
			byte[] lock = new byte[0];
			synchronized(lock) {
				if (isAutoStart() && (!isConsoleRunning())) {
					try {
						startConsole();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Nothing else can reach this local lock, so the thread stays parked here until
				// stop() interrupts it.
				lock.wait();
			}
		} catch (InterruptedException ex) {
			if (isConsoleRunning())
				stopConsole();
			_extThread = null;
		}
	}

	public void stop() {
		if (_extThread != null)
			_extThread.interrupt();
	}
	
	public boolean isRunning() {
		return (_extThread != null);
	}
	
	public boolean isConsoleRunning() {
		// Refreshing the cached flag here lets a later startConsole see the live state.
		is_running = Server.isRunning();
		return is_running;
	}
	
	public boolean isAutoStart() {
		FRPGlobals vars = FRPGlobals.getInstance();
		String isauto = vars.getConfAutoStart();
		return ("true".equalsIgnoreCase(isauto));
	}
	
	public void startConsole() throws Exception {
		if (is_running)
			return;
		
		try {
			Server.startConfigServer();
			is_running = Server.isRunning();
		} catch (Exception ex) {
			// Clearing the flag on failure lets a later start be attempted again.
			is_running = false;
			throw ex;
		}
	}
	
	public void stopConsole() {
		Server.stopJetty();
		is_running = false;
	}
	
	public void setIsAutoStart(Boolean isauto) {
		FRPGlobals vars = FRPGlobals.getInstance();
		vars.setConfAutoStart(isauto.toString());
	}
	
	public static void main(String[] args) {
		Main cons = new Main();
		try {
			cons.startConsole();
		} catch (Exception ex) {
			ex.printStackTrace();
			cons.stopConsole();
		}		
	}
}
