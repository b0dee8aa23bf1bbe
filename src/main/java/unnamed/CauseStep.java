package unnamed;

import java.util.function.UnaryOperator;

/** A step of ChainSequence: from a throwable to its cause, null when there is none. */
public final class CauseStep implements UnaryOperator<Object> {
    public final int type;

    public CauseStep(int type) {
        this.type = type;
    }

    @Override
    public Object apply(Object throwable) {
        return ((Throwable) throwable).getCause();
    }
}
