/*
 * Checks a promise type: callbacks chained with then wait for resolve and run in the order they
 * were added, a then added after resolving runs at once, and both constructors and resolved each
 * deliver their value.
 */
package com.batch.cordova.interop;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SimplePromiseTest {

    @Test
    public void thenRunsInOrderAtResolveOrAtOnceAfterAndOnlyFirstResolveCounts() {
        List<String> ran = new ArrayList<>();
        SimplePromise<String> promise = new SimplePromise<>();
        promise.then(v -> ran.add("1:" + v)).then(v -> ran.add("2:" + v));
        assertEquals(List.of(), ran);

        promise.resolve("a");
        // This second resolve is ignored: every callback sees only a, so the first value wins.
        promise.resolve("b");
        promise.then(v -> ran.add("3:" + v));
        assertEquals(List.of("1:a", "2:a", "3:a"), ran);
    }

    @Test
    public void constructorsAndResolvedDeliverTheirValue() {
        List<Integer> got = new ArrayList<>();
        new SimplePromise<Integer>(() -> 1).then(got::add);
        new SimplePromise<Integer>(deferred -> deferred.resolve(2)).then(got::add);
        SimplePromise.resolved(3).then(got::add);
        assertEquals(List.of(1, 2, 3), got);
    }
}
