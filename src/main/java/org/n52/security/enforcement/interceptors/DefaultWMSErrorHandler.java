/*
 * Turns an exception raised while serving a WMS request into the form the request's EXCEPTIONS
 * parameter asks for. BLANK gives an all-white image, INIMAGE gives an image with the error
 * message drawn in red, and anything else, or no value, gives a service exception with code
 * AuthorizationFailed. Both image branches read WIDTH, HEIGHT and FORMAT from the query string and
 * encode the picture with ImageIO, using the FORMAT subtype as writer name or png when FORMAT is
 * empty. They wrap the bytes in a stream transferable typed by FORMAT.
 */
package org.n52.security.enforcement.interceptors;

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
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.enforcement.exception.ExceptionHandler;
import org.n52.security.service.base.ServiceException;

public class DefaultWMSErrorHandler implements ExceptionHandler {

    /** Logging. */
    private static Logger sLogger = Logger.getLogger(DefaultWMSErrorHandler.class);

    /**
     * No checked exception leaves this method; failures while parsing parameters or encoding an
     * image come back as ServiceException transferables instead.
     */
    public Transferable handleException(Exception e, Transferable req) {

        Payload lReqPayload = req.getPayload();
        QueryStringPayload lQueryString = null;

        // If service request string is not a query string it is parsed
        // accordingly in order to find the format attribute
        if (!(lReqPayload instanceof QueryStringPayload)) {
            try {
                // Parsed from the request's string form, not from its payload; if that fails, an
                // empty ServiceException transferable is returned.
                lReqPayload = new QueryStringPayload(req.toString());
            } catch (Exception ex) {
                return new ServiceException("", "").getAsTransferable();
            }
        }
        lQueryString = (QueryStringPayload) lReqPayload;
        String exceptionType = lQueryString.getParameterValue("EXCEPTIONS");

        // Without EXCEPTIONS, the value XML selects the default branch; otherwise upper-casing
        // lets, for example, application/vnd.ogc.se_blank match BLANK below.
        if (exceptionType == null) {
            exceptionType = "XML";
        } else {
            exceptionType = exceptionType.toUpperCase();
        }

        // BLANK is tested before INIMAGE, so a value containing both gets the blank image.
        if (exceptionType.indexOf("BLANK") != -1) {
            int width;
            int height;
            try {
                // parseInt throws NumberFormatException for null as well, so a missing or a
                // non-numeric WIDTH or HEIGHT both yield InvalidParameterValue.
                width = Integer.parseInt(lQueryString.getParameterValue("WIDTH"));
                height = Integer.parseInt(lQueryString.getParameterValue("HEIGHT"));
            } catch (NumberFormatException e1) {
                return new ServiceException("Missing or invalid WIDTH or HEIGHT", "InvalidParameterValue").getAsTransferable();
            }
            String format = lQueryString.getParameterValue("FORMAT");
            // JPEG has no alpha channel, so image/jpeg gets an RGB image and every other format
            // gets ARGB; String.valueOf turns a null FORMAT into "null", which takes ARGB.
            BufferedImage img = new BufferedImage(width, height,
                    String.valueOf(format).toLowerCase().startsWith("image/jpeg") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            // The white fill makes the blank image opaque even when it has an alpha channel.
            g.fillRect(0, 0, width, height);

            // encode the image in the requested format, png if none is given
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                if ((format == null) || (format.equals(""))) {
                    ImageIO.write(img, "png", baos);
                } else {
                    // the subtype names the writer, parameters after it (e.g. "; mode=8bit") do not
                    StringTokenizer formatTokenizer = new StringTokenizer(format, "/;");
                    // Drops the type token: for "image/png; mode=8bit" the tokens are image, png
                    // and " mode=8bit", and the trimmed second one, png, picks the writer.
                    formatTokenizer.nextToken();
                    // ImageIO.write returns false when no writer exists for that name, which is
                    // reported as InvalidFormat.
                    if (!ImageIO.write(img, formatTokenizer.nextToken().trim(), baos)) {
                        return new ServiceException("Unsupported format " + format, "InvalidFormat").getAsTransferable();
                    }
                }
            } catch (IOException e1) {
                return new ServiceException(e1.getMessage(), "ServiceError").getAsTransferable();
            }

            try {
                // The content type is FORMAT exactly as requested, parameters included, or
                // image/png when it was empty.
                return TransferableFactory.getInstance().createStreamTransferable(
                        format == null || format.equals("") ? "image/png" : format,
                        new ByteArrayInputStream(baos.toByteArray()), null);
            } catch (IOException e1) {
                return new ServiceException(e1.getMessage(), "ServiceError").getAsTransferable();
            }

        } else if (exceptionType.indexOf("INIMAGE") != -1) {
            int width;
            int height;
            try {
                width = Integer.parseInt(lQueryString.getParameterValue("WIDTH"));
                height = Integer.parseInt(lQueryString.getParameterValue("HEIGHT"));
            } catch (NumberFormatException e1) {
                return new ServiceException("Missing or invalid WIDTH or HEIGHT", "InvalidParameterValue").getAsTransferable();
            }
            String format = lQueryString.getParameterValue("FORMAT");
            BufferedImage img = new BufferedImage(width, height,
                    String.valueOf(format).toLowerCase().startsWith("image/jpeg") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // Unlike the blank branch, the image is not filled first, so the background stays
            // transparent in ARGB and black in RGB; the text starts 20 pixels in, with its
            // baseline 20 pixels down.
            g.setColor(Color.RED);
            // Falls back to the exception's toString when it carries no message, so something is
            // always drawn.
            g.drawString(e.getMessage() == null ? e.toString() : e.getMessage(), 20, 20);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // encode the image in the requested format, png if none is given
            try {
                if ((format == null) || (format.equals(""))) {
                    ImageIO.write(img, "png", baos);
                } else {
                    // the subtype names the writer, parameters after it (e.g. "; mode=8bit") do not
                    StringTokenizer formatTokenizer = new StringTokenizer(format, "/;");
                    formatTokenizer.nextToken();
                    if (!ImageIO.write(img, formatTokenizer.nextToken().trim(), baos)) {
                        return new ServiceException("Unsupported format " + format, "InvalidFormat").getAsTransferable();
                    }
                }
            } catch (IOException e1) {
                return new ServiceException(e1.getMessage(), "ServiceError").getAsTransferable();
            }

            try {
                return TransferableFactory.getInstance().createStreamTransferable(
                        format == null || format.equals("") ? "image/png" : format,
                        new ByteArrayInputStream(baos.toByteArray()), null);
            } catch (IOException e1) {
                return new ServiceException(e1.getMessage(), "ServiceError").getAsTransferable();
            }

        } else {

            // Default exception handling
            return new ServiceException(e.getMessage(), "AuthorizationFailed").getAsTransferable();
        }
    }
}
