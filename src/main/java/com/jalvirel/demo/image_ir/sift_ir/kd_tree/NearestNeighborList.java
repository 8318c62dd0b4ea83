/*
 * Keeps up to maxSize (distance, item) pairs sorted by ascending distance, with ties ordered by
 * the item's natural order. add places each pair with a linear scan and then trims the tail, so
 * the worst distance kept is always last and isFull tells whether that last distance can be used
 * as a cutoff.
 */
package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

import com.jalvirel.util.Pair;

import java.util.ArrayList;

public class NearestNeighborList<T extends Comparable<T>> {
	
	final int maxSize;
	ArrayList<Pair<Integer, T>> list;
	
	public NearestNeighborList(int maxSize) {		
		super();
		this.maxSize = maxSize;
		this.list = new ArrayList<Pair<Integer, T>>();
	}
	
	/**
	 * Inserts before the first entry with a larger distance, or with an equal distance and a
	 * larger item; e.g. [(3,"b"),(5,"a")] plus (3,"a") gives index 0.
	 */
	public void add(int dist, T item) {		
		int i;
		for(i = 0; i < this.list.size(); i++) {
			// Treat the items with the same distance by their natural order.
			// In other words, insert the item when:
			// 1. dist < curDist.
			// 2. dist == curDist and item < curItem.
			int curDist = this.list.get(i).first;
			T curItem = this.list.get(i).second;			
			if(dist < curDist) {
				this.list.add(i, new Pair<Integer, T>(dist, item));
				break;
			} else if(dist == curDist && item.compareTo(curItem) < 0) {
				this.list.add(i, new Pair<Integer, T>(dist, item));
				break;
			}
		}		
		// i reaches the size only when no position was found, because an insert grows the list
		// before breaking.
		if(i == this.list.size()) 
			this.list.add(new Pair<Integer, T>(dist, item));
	    // When full, a pair worse than every kept one is appended and then removed straight away.
	    if(this.list.size() > this.maxSize)
	        this.list.remove(this.list.size() - 1);		
	}
	
    public int getDist(int index) {
        return this.list.get(index).first;
    }

    public T get(int index) {
        return this.list.get(index).second;
    }
	
    public int getFirstDist() {
        return this.list.get(0).first;
    }

    public T getFirst() {
        return this.list.get(0).second;
    }
	
    public int getLastDist() {
        return this.list.get(this.list.size() - 1).first;
    }

    public T getLast() {
        return this.list.get(this.list.size() - 1).second;
    }
    
    public int size() {
	    return this.list.size();
	}

	public boolean isEmpty() {
	    return this.list.isEmpty();
	}
	
	public boolean isFull() {
		if(this.list.size() == this.maxSize) return true;
		return false;
	}

	public void clear() {
	    this.list.clear();
	}
	
	@Override
	public String toString() {
		return this.list.toString();
	}
}
