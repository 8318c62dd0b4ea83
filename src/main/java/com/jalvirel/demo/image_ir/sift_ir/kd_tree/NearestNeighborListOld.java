/*
 * Bounded best-k list for nearest-neighbour search, kept in a priority queue whose head is the
 * farthest entry.
 */
package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

import java.util.PriorityQueue;

/**
 * Keeps the capacity objects of lowest priority (distance); the highest kept is removed first.
 */
class NearestNeighborListOld<T> {
	private static class Entry<T> {
		final T object;
		final float priority;

		Entry(T object, float priority) {
			this.object = object;
			this.priority = priority;
		}
	}

	private final int capacity;
	private final PriorityQueue<Entry<T>> queue;

	NearestNeighborListOld(int capacity) {
		this.capacity = capacity;
		// The comparator is reversed so the head holds the largest priority; Math.max is needed
		// because PriorityQueue rejects an initial capacity below 1.
		this.queue = new PriorityQueue<Entry<T>>(Math.max(1, capacity), (lhs, rhs) -> Float.compare(rhs.priority, lhs.priority));
	}

	/**
	 * Returns false when the list is full and the object is not closer than the farthest kept.
	 */
	boolean insert(T object, float priority) {
		if (isCapacityReached()) {
			// Ties are rejected. With capacity 2 holding 1.0 and 3.0, inserting 2.0 evicts 3.0,
			// while inserting 3.0 returns false.
			if (priority >= getMaxPriority()) return false;
			queue.poll();
		}
		queue.add(new Entry<T>(object, priority));
		return true;
	}

	float getMaxPriority() {
		// An empty list reports infinity, so any finite priority counts as closer.
		return queue.isEmpty() ? Float.POSITIVE_INFINITY : queue.peek().priority;
	}

	boolean isCapacityReached() {
		return queue.size() >= capacity;
	}

	T removeHighest() {
		// Entries come out farthest first.
		return queue.poll().object;
	}

	int size() {
		return queue.size();
	}
}
