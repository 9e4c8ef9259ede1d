/*
 * Runs a Netty TCP server on tcpPort, with one boss thread accepting connections and worker
 * threads reading them. Each connection's pipeline splits its input into lines, decodes them to
 * strings and passes them to one handler shared by all connections. Replies can go out as strings
 * or byte arrays.
 */
package externalInterface;

import IO.QISIOServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

/**
 * The telnet control server: one command per line, each answered by the shared handler. run()
 * serves until the program ends.
 */
public class TelnetServer implements Runnable {

	/**
	 * The port is read only when run() binds, so a change takes effect on the next run.
	 */
	public static int tcpPort = 9760;

	private final TelnetServerHandler handler;

	public TelnetServer(QISIOServer qisIO) {
		handler = new TelnetServerHandler(qisIO);
	}

	@Override
	public void run() {
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		try {
			ServerBootstrap bootstrap = new ServerBootstrap();
			bootstrap.group(bossGroup, workerGroup)
					.channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						public void initChannel(SocketChannel ch) {
							ChannelPipeline pipeline = ch.pipeline();
							// Input running past 8192 bytes without a line end makes this frame
							// fail.
							pipeline.addLast(new DelimiterBasedFrameDecoder(8192, Delimiters.lineDelimiter()));
							pipeline.addLast(new StringDecoder());
							pipeline.addLast(new StringEncoder());
							pipeline.addLast(new ByteArrayEncoder());
							// The same handler instance joins every connection's pipeline, so it
							// must be sharable across channels.
							pipeline.addLast(handler);
						}
					});
			// This blocks until the server channel closes, after which finally shuts down both
			// groups.
			bootstrap.bind(tcpPort).sync().channel().closeFuture().sync();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
}
