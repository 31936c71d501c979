/**
 * One step of a level event, or a one-off effect GameActor asks for. data[0] is the opcode and
 * the rest its operands; actor is the placed actor it acts on (-1 none). Game.runCommand carries
 * it out.
 */
public final class Command {
    /**
     * Kept as given, not copied; an event reuses the same Command objects each time it runs.
     */
    public final byte[] data;
    public final int actor;
    // Set once a command that waits has been started
    boolean started;

    public Command(byte[] data, int actor) {
        this.data = data;
        this.actor = actor;
    }
}
