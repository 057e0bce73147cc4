// Stand-in for the Bukkit API: runs tasks on the server's main thread, which calls tick 20 times a
// second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private record Task(int id, long dueTick, Runnable runnable) {
	}

	private final List<Task> tasks = new ArrayList<>();
	private long currentTick;
	private int lastId;

	// A delay of 0 runs the task on the next tick.
	public synchronized int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		tasks.add(new Task(++lastId, currentTick + Math.max(delay, 1), task));
		return lastId;
	}

	public void tick() {
		List<Task> due = new ArrayList<>();
		synchronized (this) {
			currentTick++;
			for (Task task : tasks) {
				if (task.dueTick() <= currentTick) {
					due.add(task);
				}
			}
			tasks.removeAll(due);
		}
		for (Task task : due) {
			try {
				task.runnable().run();
			} catch (RuntimeException e) {
				System.err.println("Task " + task.id() + " threw an exception");
				e.printStackTrace();
			}
		}
	}
}
