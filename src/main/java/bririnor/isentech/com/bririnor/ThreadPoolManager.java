/*
 * Shares one fixed pool of five worker threads across the app through a lazily created singleton;
 * callers hand it runnables and can poll the active thread count.
 */
package bririnor.isentech.com.bririnor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import bririnor.isentech.com.bririnor.util.Logger;

public class ThreadPoolManager {
    private ExecutorService executor;

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * makes that creation happen once across threads.
     */
    private static class Holder{
        private static ThreadPoolManager INSTANCE = new ThreadPoolManager();
    }

    public static ThreadPoolManager getInstance(){
        return Holder.INSTANCE;
    }

    private ThreadPoolManager(){
        // executor is always null at this point in the constructor, so the pool is created on
        // construction.
        if(executor == null){
            createThreadPool();
        }
    }

    private void createThreadPool() {
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * 执行Runnable
     */
    public void execute(Runnable runnable){
        if(executor == null){
            createThreadPool();
        }
        // execute, not submit, so that an exception from the runnable reaches the uncaught handler.
        executor.execute(runnable);
    }

    /**
     * 获得活动线程数量,用来监控线程池
     */
    public int getActiveThreadCount(){
        // Executors.newFixedThreadPool returns a ThreadPoolExecutor, which the cast relies on; -1
        // marks that no pool exists.
        int activeCount = executor == null? -1:((ThreadPoolExecutor) executor).getActiveCount();
        Logger.debug("myapp", "thread_count: " + activeCount);
        return activeCount;
    }

}
