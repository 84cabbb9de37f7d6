// Stand-in for the host platform's API: entry point of AlgoX jobs (run at once, in memory).
package kd.bos.algox;

public final class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
