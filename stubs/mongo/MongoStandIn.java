// Stand-in for a MongoDB server, for runs by hand: mongo-java-server with its in-memory backend
// serves the MongoDB protocol on 127.0.0.1 (port from the first argument, default 27017) until
// the process is ended. Tests start the same server in their own JVM.
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
