/*
 * Turns an exception raised while enforcing a request into the error response a WMS client asked
 * for. Only requests whose payload is a SOAPMessagePayloadKVP are answered in the form named by
 * their EXCEPTIONS parameter: a blank image, an image with the error message drawn on it, or a
 * ServiceException document. Any other request gets a ServiceException straight away. Image
 * answers take their size from WIDTH and HEIGHT and their encoding from FORMAT.
 */
package org.n52.security.service.gatekeeper.execption;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.exception.ExceptionHandler;
import org.n52.security.service.base.ServiceException;
import org.n52.security.service.gatekeeper.adapter.SOAPMessagePayloadKVP;

public class DefaultWMSExceptionHandler implements ExceptionHandler {

	private static Logger sLogger = Logger.getLogger(DefaultWMSExceptionHandler.class);

	public Transferable handleException(Exception e, Transferable req) {
		//scan the transferable object for request information
		//prepare exception information for output operation
		//forward (and generate) wms or owc exception data
		Payload lReqPayload = req.getPayload();
		SOAPMessagePayloadKVP lQueryString = null;
		
		// Only key-value requests carry EXCEPTIONS, WIDTH, HEIGHT and FORMAT, so every other
		// payload gets an XML exception: interceptor refusals keep their message as
		// AuthorizationFailed, and anything else is reported as an internal error.
		if(lReqPayload instanceof SOAPMessagePayloadKVP) {
			lQueryString = (SOAPMessagePayloadKVP) lReqPayload;
		} else if (e instanceof InterceptorException) {
			// an interceptor's refusal of an XML request (Post/XML, SOAP) tells its message
			return new ServiceException(e.getMessage(), "AuthorizationFailed").getAsTransferable();
		} else {
			return new ServiceException("Internal Server Error", "Internal Server Error").getAsTransferable();
		}
		
				
		String exceptionType = 
			lQueryString.getParameterValue("EXCEPTIONS");
		
		// A missing parameter falls back to the XML report. Upper-casing lets the indexOf tests
		// below match any case, so a value such as application/vnd.ogc.se_blank selects the blank
		// image. BLANK is tested first, so a value containing both words yields a blank image.
		exceptionType = 
			exceptionType == null ? "XML": exceptionType.toUpperCase();
			
		
		// If EXCEPTION=="BLANK" send blank image, if EXCEPTION=="INIMAGE" send image
		// with the message, else "default" ServiceException XML document
		if (exceptionType.indexOf("BLANK") != -1) {
			// EXCEPTION=="BLANK"
			int width;
			int height;
			// Integer.parseInt throws NumberFormatException for a null argument as well, so an
			// absent WIDTH or HEIGHT also ends in InvalidParameterValue.
			try {
				width = Integer.parseInt(
						lQueryString.getParameterValue("WIDTH"));
				height = Integer.parseInt(
						lQueryString.getParameterValue("HEIGHT"));
			} catch (NumberFormatException e1) {
				return new ServiceException("Missing or invalid WIDTH or HEIGHT", 
					"InvalidParameterValue").getAsTransferable();
			}
			String format = lQueryString.getParameterValue("FORMAT");
			// JPEG has no alpha channel, so a FORMAT starting with image/jpeg gets an RGB image
			// and every other format gets ARGB. String.valueOf turns a null FORMAT into the text
			// null, so the test cannot dereference null.
			BufferedImage img = new BufferedImage(width, height,
					String.valueOf(format).toLowerCase().startsWith("image/jpeg") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			ByteArrayOutputStream baos =
				new ByteArrayOutputStream();
			try {
				// Without FORMAT the image is written as PNG. Otherwise the MIME type is split on
				// slash and semicolon and the first token is skipped, so image/png; mode=8bit
				// gives the writer name png. ImageIO.write returns false when no writer exists for
				// that name, which is reported as InvalidFormat.
				if (format == null || format.equals("")) {
					ImageIO.write(img, "png", baos);
				} else {
					StringTokenizer formatTokenizer = 
						new StringTokenizer(format, "/;");
					formatTokenizer.nextToken();
					if (!ImageIO.write(img, formatTokenizer.nextToken(), baos)) {
						return new ServiceException("Unsupported image format " + format, 
							"InvalidFormat").getAsTransferable();
					}
				}
			} catch (IOException e1) {
				return new ServiceException(e1.getMessage(), 
					"ServiceError").getAsTransferable();
			}
			try {
				// The response declares FORMAT exactly as requested, or image/png when it was
				// absent, which matches the writer chosen above.
				return TransferableFactory.getInstance().
					createStreamTransferable(format == null || format.equals("") ? "image/png" : format, 
						new ByteArrayInputStream(baos.toByteArray()), null);
			} catch (IOException e1) {
				return new ServiceException(e1.getMessage(), 
						"ServiceError").getAsTransferable();
			}
			
		} else if (exceptionType.indexOf("INIMAGE") != -1 ||
				 exceptionType.indexOf("inimage") != -1 ) {
			//EXCEPTION="INIMAGE" OR "inimage"
			int width;
			int height;
			try {
				width = Integer.parseInt(
						lQueryString.getParameterValue("WIDTH"));
				height = Integer.parseInt(
						lQueryString.getParameterValue("HEIGHT"));
			} catch (NumberFormatException e1) {
				return new ServiceException("Missing or invalid WIDTH or HEIGHT", 
					"InvalidParameterValue").getAsTransferable();
			}
			String format = lQueryString.getParameterValue("FORMAT");
			BufferedImage img = new BufferedImage(width, height,
					String.valueOf(format).toLowerCase().startsWith("image/jpeg") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			// The error text is drawn in red at (20,20) on an untouched background, which is
			// transparent for ARGB and black for an RGB JPEG image. A null message falls back to
			// the exception's toString.
			g.setColor(Color.RED);
			// TODO check if exception message is ok or use something
			// standard			
			g.drawString(e.getMessage() == null ? e.toString() : e.getMessage(), 20, 20);

			ByteArrayOutputStream baos =
				new ByteArrayOutputStream();
			try {
				if (format == null || format.equals("")) {
					ImageIO.write(img, "png", baos);
				} else {
					StringTokenizer formatTokenizer = 
						new StringTokenizer(format, "/;");
					formatTokenizer.nextToken();
					if (!ImageIO.write(img, formatTokenizer.nextToken(), baos)) {
						return new ServiceException("Unsupported image format " + format, 
							"InvalidFormat").getAsTransferable();
					}
				}
			} catch (IOException e1) {
				return new ServiceException(e1.getMessage(), 
					"ServiceError").getAsTransferable();
			}
			try {
				return TransferableFactory.getInstance().
					createStreamTransferable(format == null || format.equals("") ? "image/png" : format, 
						new ByteArrayInputStream(baos.toByteArray()), null);
			} catch (IOException e1) {
				return new ServiceException(e1.getMessage(),
						"ServiceError").getAsTransferable();
			}
			
		} else {
			//EXCEPTION == "XML"
			return new ServiceException(e.getMessage(),
					"AuthorizationFailed").getAsTransferable();
		}

	}

}
