/*
 * Builds object pools that create objects on demand and clean them when they are returned. Each
 * pool is a TrackingPool around a BoundedPool. acquire takes a pooled object or asks the Factory
 * for a new one, and release runs the Resetter before handing the object back. Objects
 * implementing Poolable have their recycled flag kept in step with both calls, and createListPool
 * and createDefaultPool pool ArrayLists that are cleared on release.
 */
package app.pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import pools.BoundedPool;
import pools.Pool;

public abstract class FactoryPools {
    private static Pool build(Pool base, Factory factory, Resetter resetter) {
        return new TrackingPool(base, factory, resetter);
    }

    private static final Resetter noOpResetter = new Resetter() {
        @Override
        public void reset(Object obj) {
        }
    };

    public interface Poolable {
        ResultCallback getPoolState();
    }

    private static final class TrackingPool implements Pool {
        private final Pool pool;
        private final Factory factory;
        private final Resetter resetter;

        TrackingPool(Pool pool, Factory factory, Resetter resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public boolean release(Object o) {
            // The recycled flag is set before reset and release, marking the object as no longer
            // in use by the caller.
            if (o instanceof Poolable) {
                ((Poolable) o).getPoolState().setRecycled(true);
            }
            this.resetter.reset(o);
            // Returns whatever the base pool reports about accepting the object.
            return this.pool.release(o);
        }

        @Override
        public Object acquire() {
            Object o = this.pool.acquire();
            // Null means the base pool had nothing to give, so a new object is made; level 2 is
            // Log.VERBOSE, so the class name is logged only when verbose logging is enabled for
            // this tag.
            if (o == null) {
                o = this.factory.create();
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + o.getClass());
                }
            }
            if (o instanceof Poolable) {
                ((Poolable) o).getPoolState().setRecycled(false);
            }
            return o;
        }
    }

    public interface Factory {
        Object create();
    }

    public interface Resetter {
        void reset(Object obj);
    }

    private static Pool createPoolWithNoOpResetter(Pool pool, Factory factory) {
        return build(pool, factory, getNoOpResetter());
    }

    private static Resetter getNoOpResetter() {
        return noOpResetter;
    }

    public static Pool createPool(int n, Factory factory) {
        Pool pool = createPoolWithNoOpResetter(new BoundedPool(n), factory);
        return pool;
    }

    public static Pool createDefaultPool() {
        // A list pool with 20 passed as the BoundedPool size.
        return createListPool(20);
    }

    public static Pool createListPool(int n) {
        return build(
                new BoundedPool(n),
                new Factory() {
                    @Override
                    public List create() {
                        return new ArrayList();
                    }
                },
                new Resetter() {
                    @Override
                    public void reset(Object o) {
                        clearList((List) o);
                    }

                    public void clearList(List list) {
                        list.clear();
                    }
                }
        );
    }
}
