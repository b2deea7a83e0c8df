package coldfusion.flash.messaging.io;

/**
 * The calling thread's remoting state, made on first use
 */
public class RemotingContext
{
	/**
	 * Each thread gets its own context, so the message flag never crosses threads. A pooled thread
	 * keeps its last value until someone resets it.
	 */
	private static final ThreadLocal<RemotingContext> current = new ThreadLocal<RemotingContext>()
	{
		protected RemotingContext initialValue()
		{
			return new RemotingContext();
		}
	};

	private boolean message;

	public static RemotingContext getCurrent()
	{
		return current.get();
	}

	/**
	 * True while a message object (AbstractMessage or a subclass) is being read
	 */
	public boolean isMessage()
	{
		return message;
	}

	public void setMessage(boolean message)
	{
		this.message = message;
	}
}
