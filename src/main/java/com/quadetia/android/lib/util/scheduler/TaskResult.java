package com.quadetia.android.lib.util.scheduler;

/**
 * This class is a thin wrapper which returns either the completion result of
 * a {@link Task} or the exception which caused the task to fail.
 * 
 * Objects of this type are passed to the callback registered to receive the
 * results of Tasks submitted to a {@link TaskScheduler}.
 * 
 * @param <T> The return type of the Task which created the result
 */
public class TaskResult<T> {
	
	private final T result;
	
	private final Exception exception;
	
    private final long resultId;
	
    public TaskResult(long resultId, T result) {
        this.resultId = resultId;
        this.result = result;
        exception = null;
    }
    
	/**
	 * Constructors without an ID leave resultId at 0. The scheduler's ERROR callbacks use these.
	 */
	public TaskResult(T result) {
	    resultId = 0;
		this.result = result;
		exception = null;
	}
	
    public TaskResult(long resultId, Exception exception) {
        this.resultId = resultId;
        result = null;
        this.exception = exception;
    }
    
    public TaskResult(Exception exception) {
        resultId = 0;
        result = null;
        this.exception = exception;
    }
    
    /**
     * Rethrows the stored exception, so a failed task never looks like a plain null result.
     */
    public T getResult() throws Exception {
        if(exception != null) {
            throw exception;
        }
        return result;
    }

    public long getResultId() {
        return resultId;
    }
    
    
}
