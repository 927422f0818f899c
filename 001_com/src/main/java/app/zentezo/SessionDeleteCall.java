package app.zentezo;

final class SessionDeleteCall extends Dispatcher.CallHandler {
    SessionDeleteCall() {
    }

    @Override
    public Object handle(int i, long j, String str, Object obj) {
        SessionStore.getInstance(ContextHolder.getInstance().getContext()).delete();
        return null;
    }
}
