/*
 * Runs a 3x3 convolution in the fragment shader over the centre texel and the eight neighbour
 * coordinates that the superclass computes in the vertex stage. The nine weights live in a Java
 * array and reach the shader as the conv_matrix uniform. doInit finds its location, onInitialized
 * sends the stored kernel, and later setConvolutionKernel calls queue new values for
 * runPendingOnDrawTasks. The RGB sum is not clamped, and alpha comes from the centre texel only.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Weighs each texel and its eight neighbours by a 3x3 kernel, given row by row from the top left.
 * Alpha is kept.
 */
public class Image3x3ConvolutionEffect extends Image3x3TextureSamplingEffect {
    /**
     * Only the centre weight is 1, so an effect with no kernel set copies the image.
     */
    private float[] mConvolutionKernel = new float[] {
            0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f
    };
    private int mConvolutionMatrixLocation;

    @Override
    public String addToFragmentHeader() {
        // The superclass header must come first, because it declares the neighbour varyings this
        // body reads.
        return super.addToFragmentHeader() +
                "uniform mediump mat3 conv_matrix;\n";
    }

    /**
     * The kernel goes up as a column-major mat3, so conv_matrix[0] holds the top row.
     */
    @Override
    public String getMainFragmentBody(String texture) {
        // Each kernel row is one index of conv_matrix. With the kernel {0,-1,0,-1,5,-1,0,-1,0} the
        // centre gets 5 and the four direct neighbours -1 each, a sharpen whose weights sum to 1.
        return "frame = texture2D(" + texture + ", textureCoordinate);\n" +
                "mediump vec3 convTopLeft = texture2D(" + texture + ", topLeftTextureCoordinate).rgb;\n" +
                "mediump vec3 convTop = texture2D(" + texture + ", topTextureCoordinate).rgb;\n" +
                "mediump vec3 convTopRight = texture2D(" + texture + ", topRightTextureCoordinate).rgb;\n" +
                "mediump vec3 convLeft = texture2D(" + texture + ", leftTextureCoordinate).rgb;\n" +
                "mediump vec3 convRight = texture2D(" + texture + ", rightTextureCoordinate).rgb;\n" +
                "mediump vec3 convBottomLeft = texture2D(" + texture + ", bottomLeftTextureCoordinate).rgb;\n" +
                "mediump vec3 convBottom = texture2D(" + texture + ", bottomTextureCoordinate).rgb;\n" +
                "mediump vec3 convBottomRight = texture2D(" + texture + ", bottomRightTextureCoordinate).rgb;\n" +
                "mediump vec3 convResult = convTopLeft * conv_matrix[0][0] + convTop * conv_matrix[0][1] + convTopRight * conv_matrix[0][2];\n" +
                "convResult += convLeft * conv_matrix[1][0] + frame.rgb * conv_matrix[1][1] + convRight * conv_matrix[1][2];\n" +
                "convResult += convBottomLeft * conv_matrix[2][0] + convBottom * conv_matrix[2][1] + convBottomRight * conv_matrix[2][2];\n" +
                "frame = vec4(convResult, frame.a);\n";
    }

    @Override
    public void doInit(int program) {
        super.doInit(program);
        mConvolutionMatrixLocation = ShaderUtils.getUniformLocation(program, "conv_matrix");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setConvolutionKernel(mConvolutionKernel);
    }

    /**
     * Nine weights, top row first; the identity kernel leaves the image as it is.
     */
    public void setConvolutionKernel(float[] kernel) {
        mConvolutionKernel = kernel;
        // The array is stored and handed to the queued setter as it is, so it must hold nine
        // floats. The GL call reads it only when the queue runs.
        setUniformMatrix3f(mConvolutionMatrixLocation, mConvolutionKernel);
    }
}
