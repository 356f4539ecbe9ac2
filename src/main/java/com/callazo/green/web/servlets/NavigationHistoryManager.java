package com.callazo.green.web.servlets;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;

/**
 * This class will behave as a finite stack except that one can
 * go back to previous states (via pop()) and then unvisit the
 * saved history page.
 */
public class NavigationHistoryManager {
    private static final CJTrace trace = new CJTrace(NavigationHistoryManager.class);

    private final int ZERO = 0;
    private final int STACK_SIZE;

    //The max possible history that could be visited - can be the same
    //as curPosition or greater if the user has popped/gone back in history
    private int maxPosition;
    //The contexts!  the backing store for history
    private ArrayList pageContexts;
    private int curPosition;
    private boolean everHadHistory = false;

    public NavigationHistoryManager() {
        this(10);
    }

    public NavigationHistoryManager(int size) {
        STACK_SIZE = size;
        curPosition = ZERO;
        maxPosition = ZERO;
        pageContexts = new ArrayList(STACK_SIZE);
    }

    public int size() {
        return maxPosition;
    }

    public boolean push(final CJPageContext state) {
        //Prevent more clicks on the same page from adding a history record
        if((curPosition > ZERO) && (pageContexts.get(curPosition - 1).equals(state))) return false;

        //If we've reached our maximum, create space for the new context
        //by removing the oldest history state
        if(curPosition == STACK_SIZE) {
            // When full, the oldest entry is dropped; with size 10, the eleventh push leaves
            // entries 2 through 11.
            pageContexts.remove(ZERO);
            curPosition--;
        }
        pageContexts.add(state);
        //Set the current position to the maximal so that forward
        //navigation is detected as not part of a previous Back sequence
        curPosition++;
        maxPosition=curPosition;

        if(trace.detail) trace.info("Added: " + state.toString());
        if(!everHadHistory) everHadHistory = true;
        return true;
    }

    public void pop() {
        //Always decrement the maxPosition (so we keep track of page history)
        //but only decrement curPosition when it's not a Back history sequence
        if(curPosition == maxPosition) curPosition--;

        maxPosition--;

        // Trims the list so its size equals maxPosition; popping an empty stack drives both
        // counters below zero.
        for(int i = pageContexts.size() - 1; i > maxPosition - 1; i--) {
            Object obj = pageContexts.remove(i);
            if(trace.detail) trace.info("Removing: " + obj.toString());
        }
    }

    public CJPageContext peek() {
        if(maxPosition > ZERO) {
            // Returns the entry at maxPosition, which can be behind curPosition during a Back
            // sequence.
            return (CJPageContext) pageContexts.get(maxPosition - 1);
        }
        return null;
    }

    public boolean hasContext() {
        if(curPosition > ZERO) {
            return true;
        } else {
            return false;
        }
    }

    public boolean everHadHistory() {
        return everHadHistory;
    }

    public void clear() {
        pageContexts.clear();
        curPosition = ZERO;
        maxPosition = ZERO;
    }

    @Override
    public String toString() {
        StringBuffer results = new StringBuffer();
        for(int i = 0; i < pageContexts.size(); i++) {
            // Entries at or beyond curPosition are marked -OLD- as part of a Back sequence.
            if(i >= curPosition) results.append("-OLD-");
            results.append(pageContexts.get(i));
            results.append("\n");
        }
        return results.toString();
    }
}
