/*
 * Netty handler for a text session: it greets each new connection, hands every received string to
 * one EICommandHandler and writes back either the joined response lines or a raw byte array.
 * Because it is Sharable, one instance and its command handler can serve every channel it is added
 * to, so the command handler sees requests from all those connections.
 */
package externalInterface;

import IO.QISIOServer;

import RenlaTra.CmdStruct;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Date;

import src.com.quarch.utils.DebugUtil;

@ChannelHandler.Sharable
public class TelnetServerHandler extends SimpleChannelInboundHandler<String> {
	    private final EICommandHandler eiCommandHandler = new EICommandHandler();
		
		/**
		 * Wires the given server into the command handler before any channel reaches this handler.
		 */
		public TelnetServerHandler(QISIOServer qisIO) {
			eiCommandHandler.setQisServer(qisIO);
		}

        @Override
        public void channelActive(final ChannelHandlerContext ctx) throws Exception {
           //Send greeting for a new connection.
            ctx.write("$t Quarch Power " + "Studio " + new Date() + "\r\n");
            ctx.flush();
        }
        
        /**
         * For each index from start to start+len-1, prints that byte and the three after it as
         * signed decimals, so b must hold at least start+len+3 bytes.
         */
        void debugPrintDWords(byte [] b, int start, int len) {
        	for (int i = start ; i < start+len ; i++ ){
        		System.out.print (Integer.toString(b[i])+" ");
        		System.out.print (Integer.toString(b[i+1])+" ");
        		System.out.print (Integer.toString(b[i+2])+" ");
        		System.out.println (Integer.toString(b[i+3])+" ");
        	}
        	
        }

        @Override
        public void channelRead0(final ChannelHandlerContext ctx, final String request) throws Exception {
            boolean close = false;
            
        	if (DebugUtil.isEnableDebug()) {
        		System.out.println(DebugUtil.dateStr()+"Telnet: Before command "+request);
        	}
        	
            // The elapsed time is reported in microseconds: the nanoTime difference divided by
            // 1000.
            long startTime = System.nanoTime();
            CmdStruct cmdStruct = getEiCommandHandler().execute(request);
            if (DebugUtil.isEnableDebug()) {
            	System.out.println("Telnet: After command " +  request+"("+((System.nanoTime()-startTime)/1000) + "uS)");
            	int lines = cmdStruct.response.size();
            	if (lines > 0) System.out.println("Reply :" + cmdStruct.response.get(0)+ " ("+lines+") Lines inc. Cursor");
            }
            
            cmdStruct.action = 0;
            if (cmdStruct.action == -1) close = true;
            
            ChannelFuture future;
            // Response lines are joined with CRLF, except those starting with '>', which are sent
            // bare so the prompt stays on the input line; ["OK", ">"] becomes "OK", CRLF, ">". An
            // empty response sends the command text instead.
            if (cmdStruct.bArray == null){
            	StringBuilder sb = new StringBuilder();
            	for (String path : cmdStruct.response) {
            		if (path.startsWith(">")) {
            			sb.append(path);
            		}else sb.append(path+"\r\n");
            	}
            	if (sb.length() == 0) sb.append(cmdStruct.command);
            	future = ctx.writeAndFlush(sb.toString());
            } else {
           	 future = ctx.writeAndFlush(cmdStruct.bArray);
            }           
            
            // The close listener runs only after the write has completed.
            if (close) {
            	future.addListener(ChannelFutureListener.CLOSE);
            }            
        }

        @Override
        public void channelReadComplete(ChannelHandlerContext ctx) {
            ctx.flush();
        }

        @Override
        public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
            // Any exception raised in the pipeline ends the connection after its stack trace is
            // printed.
            cause.printStackTrace();
            ctx.close();
        }

		public EICommandHandler getEiCommandHandler() {
			return eiCommandHandler;
		}
}
