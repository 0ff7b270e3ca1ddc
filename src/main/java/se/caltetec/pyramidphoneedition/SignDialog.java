/*
 * Shows a full-screen, landscape signature pad and sends the signature, as Base64 of an SVG, to
 * the main web fragment. The caller sets the public name, date and signature fields before the
 * dialog is shown. onCreateView puts them into text views, and adjustSVG stamps name and date into
 * the exported SVG. onStart forces landscape and onDestroy hands orientation back to the sensor.
 * Sending rescales the pad's SVG to a fixed 700 by 350 canvas, adds the texts and an underline,
 * and serializes it back to a string.
 */
package se.caltetec.pyramidphoneedition;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * @description SignDialog is used show a signaturepad and allows to send a signature back to the webview.
 */
public class SignDialog extends DialogFragment implements View.OnClickListener, SignaturePad.OnSignedListener {
    private Button tvCancel;
    private TextView tvDelete;
    private Button btnSendOrder;
    private Dialog dialog;
    /**
     * Public so the caller can fill these in before showing the dialog. name and date are read
     * both for display and when the SVG is built.
     */
    public String name;
    public String date;
    public String signature;
    private SignaturePad signaturePad;
    private View guideLine;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sign, container, false);

        tvCancel = view.findViewById(R.id.tvCancelSignature);
        tvCancel.setOnClickListener(this);
        tvDelete = view.findViewById(R.id.tvDeleteSignature);
        tvDelete.setOnClickListener(this);
        btnSendOrder = view.findViewById(R.id.sendOrderBtn);
        TextView nameText = view.findViewById(R.id.user_name);
        TextView dateText = view.findViewById(R.id.date);
        TextView signatureText = view.findViewById(R.id.textView);

        btnSendOrder.setOnClickListener(this);

        signaturePad = view.findViewById(R.id.signature_pad);
        signaturePad.setOnSignedListener(this);

        guideLine = view.findViewById(R.id.guide_line);

        nameText.setText(name);
        dateText.setText(date);
        signatureText.setText(signature);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // The window feature must be requested before content is attached, so the title bar is
        // removed here, before the dialog's view is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by comparing the view against the stored button references.
        if (v == tvCancel) {
            dialog.dismiss();
        } else if (v == tvDelete) {
            signaturePad.clear();
        } else if (v == btnSendOrder){
            // The SVG is read before clear(). adjustSVG still works afterwards because it scales
            // by the pad view's size, not by its strokes.
            String signatureSvgData = signaturePad.getSignatureSvg();
            signaturePad.clear();

            String adjustedSVG = adjustSVG(signatureSvgData);
            byte[] byteData = adjustedSVG.getBytes(StandardCharsets.UTF_8);
            // Base64.DEFAULT inserts line breaks into longer output, so the receiving side must
            // accept wrapped Base64.
            String base64Data = Base64.encodeToString(byteData, Base64.DEFAULT);
            ((WebViewActivity) getActivity()).pagerAdapter.getMainFragment().sendSignature(base64Data);
            dialog.dismiss();
        }
    }

    @Override
    public void onStartSigning() {
    }

    @Override
    public void onSigned() {
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            // Landscape is forced and the window is stretched to fill the screen while the dialog
            // is visible. onDestroy restores sensor-based orientation.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * @description Returns an implemented string version of the SVG signature with the given parameters.
     * @param String data Holds the unimplimested data of the SVG.
     * @return String returnedSvg
     */
    private String adjustSVG(String data) {
        String returnedSvg = "";
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;

        try {
            db = dbf.newDocumentBuilder();
            Document document = db.parse(new InputSource(new StringReader(data)));
            // Assumes the pad's output has an svg root element. If it does not, the cast or calls
            // below throw and the method returns the empty initial string.
            NodeList svgParentNode = document.getElementsByTagName("svg");
            Node svgNode = svgParentNode.item(0);
            ((Element)svgNode).setAttribute("width", "" + 700);
            ((Element)svgNode).setAttribute("height", "" + 350);

            //Generate the text for name and date
            Element textElementContainer = document.createElement("g");
            textElementContainer.setAttribute("font-size", "" + (22f));
            Element nameTextElement = document.createElement("text");
            nameTextElement.setAttribute("x", "" + 20);
            nameTextElement.setAttribute("y", "" + 320);
            nameTextElement.setTextContent(name);
            textElementContainer.appendChild(nameTextElement);

            Element endTextElementContainer = document.createElement("g");
            endTextElementContainer.setAttribute("text-anchor", "end");
            textElementContainer.appendChild(endTextElementContainer);

            Element dateTextElement = document.createElement("text");
            dateTextElement.setAttribute("x", "" + 680);
            dateTextElement.setAttribute("y", "" + 320);
            dateTextElement.setTextContent(date);
            endTextElementContainer.appendChild(dateTextElement);

            // The texts go before the last child, so the pad's signature element stays last and
            // can be taken from getLastChild() next.
            svgNode.insertBefore(textElementContainer, svgNode.getLastChild());

            Element signatureElement = (Element) svgNode.getLastChild();

            double heightRatio = 350.0 / signaturePad.getHeight();
            double widthRatio = 700.0 / signaturePad.getWidth();

            // Uses the smaller of the two ratios so the signature fits both dimensions. For
            // example, a 1400 by 500 pad gives width ratio 0.5 and height ratio 0.7, so the scale
            // is 0.5.
            double ratio = widthRatio < heightRatio ? widthRatio : heightRatio;

            signatureElement.setAttribute("transform", "scale(" + ratio + ")");

            Element signatureUnderLine = document.createElement("path");
            signatureUnderLine.setAttribute("fill", "none");
            signatureUnderLine.setAttribute("stroke", "lightgray");
            signatureUnderLine.setAttribute("stroke-width", "2");
            // A horizontal underline at y 227.5 running from x 20.1 to 679.9, inside the 700-wide
            // canvas.
            signatureUnderLine.setAttribute("d", "M20.1 227.5H679.9");

            svgNode.appendChild(signatureUnderLine);

            returnedSvg = convertDocumentToString(document);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnedSvg;
    }

    /**
     * @description Returns the DOM (=Object tree) as (XML =-[tagged] string).
     * @param Document xmlDom Holds the object tree of the XML.
     * @return String sw
     */
    private String convertDocumentToString(Document xmlDom) {
        // Uses the default identity transformer to serialize the DOM unchanged. If it fails, it
        // returns an empty string.
        String sw = "";
        TransformerFactory tf = TransformerFactory.newInstance();

        try {
            Transformer transformer = tf.newTransformer();

            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(xmlDom), new StreamResult(writer));
            sw = writer.getBuffer().toString();
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        return sw;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        float width = getContext().getResources().getDisplayMetrics().widthPixels;
        float height = getContext().getResources().getDisplayMetrics().heightPixels;

        // Uses the shorter screen side so the offset is the same in either orientation. For
        // example, a 1080 by 2280 display gives 1080, and the guide line is placed at y -270.
        width = width > height ? height : width;

        guideLine.setY((-width / 4f));
    }
}
