/*
 * Stand-in for Cobalt's org.squiddev.cobalt.LuaThread (no registry here serves Cobalt). A
 * coroutine's Lua code runs on a virtual thread of its own, through LuaJ; every Java function it
 * calls runs on the thread that resumed it, as Cobalt runs everything on one thread, so locks the
 * resumer holds stay re-entrant. run starts or resumes a coroutine and returns when it yields or
 * ends. A Java function yields with LuaThread.yield (Cobalt's unwind); the values the coroutine is
 * next resumed with reach the function's resume.
 */
package org.squiddev.cobalt;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.squiddev.cobalt.function.LuaFunction;

public final class LuaThread extends LuaValue {
    /** The coroutine whose Lua code runs on this Java thread. */
    private static final ThreadLocal<LuaThread> WORKER = new ThreadLocal<>();
    /** The coroutine whose Java call the resuming thread is running now. */
    private static volatile LuaThread serving;

    enum Status { SUSPENDED, RUNNING, NORMAL, DEAD }

    private enum Kind { CALL, YIELD, RETURN, ERROR }

    private record Message(Kind kind, Varargs values, Throwable error, Call call) {}

    /** A Java function call that a coroutine hands to the thread that serves it. */
    public interface Task {
        Varargs run() throws LuaError, UnwindThrowable;
    }

    private record Call(Task task, LuaThread from, BlockingQueue<Object> reply) {}

    final LuaState state;
    private final org.luaj.vm2.LuaValue function;
    private final Token token;
    volatile Status status;
    private Thread worker;
    private volatile BlockingQueue<Message> callBox, resultBox;
    private final BlockingQueue<Varargs> resumeBox = new ArrayBlockingQueue<>(1);
    private Varargs pendingYield;

    public LuaThread(LuaState state, LuaFunction function) {
        this(state, function.toLuaJ(), Status.SUSPENDED);
    }

    /** The main thread of a state: it runs Lua outside any coroutine and can't yield. */
    LuaThread(LuaState state) {
        this(state, null, Status.RUNNING);
    }

    private LuaThread(LuaState state, org.luaj.vm2.LuaValue function, Status status) {
        this.state = state;
        this.function = function;
        this.status = status;
        this.token = new Token(state.globals, this);
    }

    @Override public org.luaj.vm2.LuaValue toLuaJ() { return token; }

    /** "running", "suspended", "normal" or "dead", as coroutine.status gives it. */
    public String statusName() {
        if (this == current()) return "running";
        return switch (status) {
            case SUSPENDED -> "suspended";
            case DEAD -> "dead";
            default -> "normal";
        };
    }

    /** False once the coroutine's function has returned or failed. */
    public boolean isAlive() { return status != Status.DEAD; }

    /** The coroutine running now: the one on this thread, or the one whose Java call runs here. */
    static LuaThread current() {
        LuaThread w = WORKER.get();
        return w != null ? w : serving;
    }

    /** The coroutine whose Lua code runs on this Java thread, or null. */
    public static LuaThread worker() { return WORKER.get(); }

    /**
     * Starts or resumes thread with args; returns what it yields or returns. An error in the
     * thread, or resuming a dead one ("cannot resume dead coroutine"), raises a LuaError.
     */
    public static Varargs run(LuaThread thread, Varargs args) throws LuaError {
        BlockingQueue<Message> box = new LinkedBlockingQueue<>();
        return thread.transfer(args, box, box);
    }

    /** Resumes from a coroutine's own thread: the Java calls still go to the thread serving it. */
    public Varargs resumeFromWorker(LuaThread resumer, Varargs args) throws LuaError {
        return transfer(args, resumer.callBox, new LinkedBlockingQueue<>());
    }

    private Varargs transfer(Varargs args, BlockingQueue<Message> calls, BlockingQueue<Message> results) throws LuaError {
        if (function == null) throw new LuaError("cannot resume non-suspended coroutine");
        if (status == Status.DEAD) throw new LuaError("cannot resume dead coroutine");
        if (status != Status.SUSPENDED) throw new LuaError("cannot resume non-suspended coroutine");
        LuaThread resumer = current();
        if (resumer != null) resumer.status = Status.NORMAL;
        callBox = calls;
        resultBox = results;
        status = Status.RUNNING;
        LuaState previous = LuaState.activate(state);
        try {
            if (worker == null) {
                worker = Thread.ofVirtual().name("lua-coroutine").unstarted(() -> body(args));
                worker.start();
            } else {
                resumeBox.put(args);
            }
            while (true) {
                Message m = results.take();
                switch (m.kind) {
                    case CALL -> serve(m.call);
                    case YIELD -> {
                        status = Status.SUSPENDED;
                        return m.values;
                    }
                    case RETURN -> {
                        status = Status.DEAD;
                        return m.values;
                    }
                    default -> {
                        status = Status.DEAD;
                        Throwable e = m.error;
                        throw new LuaError(e.getMessage() != null ? e.getMessage() : e.toString());
                    }
                }
            }
        } catch (InterruptedException e) {
            throw new LuaError("coroutine interrupted");
        } finally {
            LuaState.activate(previous);
            if (resumer != null) resumer.status = Status.RUNNING;
        }
    }

    /** Runs a coroutine's Java call on this (the resuming) thread and hands back its outcome. */
    private static void serve(Call call) throws InterruptedException {
        LuaThread before = serving;
        serving = call.from;
        Object outcome;
        try {
            outcome = call.task.run();
        } catch (UnwindThrowable | LuaError | RuntimeException | StackOverflowError e) {
            outcome = e;
        } finally {
            serving = before;
        }
        call.reply.put(outcome);
    }

    private void body(Varargs args) {
        WORKER.set(this);
        Message end;
        try {
            end = new Message(Kind.RETURN, LuaJ.wrap(function.invoke(LuaJ.unwrap(args))), null, null);
        } catch (Throwable t) {
            end = new Message(Kind.ERROR, null, t, null);
        }
        resultBox.add(end);
    }

    /**
     * On this coroutine's thread: hands the task to the thread serving it and returns its outcome
     * (values or the exception). Where the task yields, the coroutine yields, and onResume gives
     * the task that turns the values it is resumed with into the outcome.
     */
    public Object call(Task task, java.util.function.Function<Varargs, Task> onResume) throws InterruptedException {
        while (true) {
            BlockingQueue<Object> reply = new ArrayBlockingQueue<>(1);
            callBox.put(new Message(Kind.CALL, null, null, new Call(task, this, reply)));
            Object outcome = reply.take();
            if (!(outcome instanceof UnwindThrowable)) return outcome;
            task = onResume.apply(suspend(pendingYield));
        }
    }

    /** On this coroutine's thread: yields values to the resumer; returns the values it is resumed with. */
    Varargs suspend(Varargs values) throws InterruptedException {
        resultBox.add(new Message(Kind.YIELD, values, null, null));
        return resumeBox.take();
    }

    /**
     * Yields the running coroutine with args. Called from a Java function, it unwinds (as
     * Cobalt's does); the coroutine's later resume values reach that function's resume.
     */
    public static Varargs yield(LuaState state, Varargs args) throws LuaError, UnwindThrowable {
        LuaThread w = WORKER.get();
        if (w != null) {
            try {
                return w.suspend(args);
            } catch (InterruptedException e) {
                throw new LuaError("coroutine interrupted");
            }
        }
        LuaThread target = serving;
        if (target == null) throw new LuaError("attempt to yield from outside a coroutine");
        target.pendingYield = args;
        throw UnwindThrowable.INSTANCE;
    }

    /** The LuaJ side: a value of type thread that knows its coroutine. */
    static final class Token extends org.luaj.vm2.LuaThread {
        final LuaThread owner;

        Token(org.luaj.vm2.Globals globals, LuaThread owner) {
            super(globals);
            this.owner = owner;
        }
    }
}
