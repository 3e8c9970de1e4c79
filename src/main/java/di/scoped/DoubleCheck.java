/*
 * Wraps a Provider so that later get calls return a cached value instead of calling the factory
 * again. wrap returns an existing DoubleCheck unchanged rather than nesting it.
 */
package di.scoped;

import inject.Provider;

public final class DoubleCheck implements Provider {
   private static final Object UNINITIALIZED = new Object();
   private volatile Object cached = UNINITIALIZED;
   private volatile Provider factory;

   private DoubleCheck(Provider factory) {
      this.factory = factory;
   }

   public static Provider wrap(Provider provider) {
      Preconditions.checkNotNull(provider);
      return (Provider)(provider instanceof DoubleCheck ? provider : new DoubleCheck(provider));
   }

   private static Object checkSameResult(Object provided, Object cached) {
      boolean isNone;
      if (provided != UNINITIALIZED) {
         isNone = true;
      } else {
         isNone = false;
      }

      if (!isNone) {
         return cached;
      } else if (provided != cached) {
         throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + provided + " & " + cached + ". This is likely due to a circular dependency.");
      } else {
         return cached;
      }
   }

   @Override
   public Object get() {
      Object result = this.cached;
      Object lock = UNINITIALIZED;
      // The first read of the volatile field skips the lock once a value is cached. The second
      // read, inside the lock, keeps two threads that both saw the sentinel from both calling the
      // factory.
      if (result == lock) {
         // Double-checked locking so the factory is invoked only once
         synchronized (this) {
            result = this.cached;
            if (result == lock) {
               result = this.factory.get();
               // Inside the lock, cached is normally still the sentinel, so checkSameResult
               // returns the new result. If the factory call itself set cached to a different
               // value, it throws instead.
               this.cached = checkSameResult(this.cached, result);
               // The factory is never called again once a value is cached, so the reference is
               // dropped and the factory can be garbage collected.
               this.factory = null;
            }
         }
      }
      return result;
   }
}
